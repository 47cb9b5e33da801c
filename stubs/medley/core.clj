;; Stand-in for medley.core: loads Debian's medley 1.0.0 and adds update-existing, which it lacks.
(ns medley.core
  (:require [clojure.java.io :as io]))

(clojure.lang.Compiler/load (io/reader (io/resource "medley/core.cljc")) "medley/core.cljc" "core.cljc")

(defn update-existing [m k f] (if (contains? m k) (update m k f) m))
