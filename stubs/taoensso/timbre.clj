;; Stand-in for timbre: hands logging on to clojure.tools.logging.
(ns taoensso.timbre
  (:require [clojure.tools.logging :as log]))

(defmacro infof [& args] `(log/infof ~@args))
