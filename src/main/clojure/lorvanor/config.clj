;; The settings read from settings.edn, and the feature flags they turn on.
(ns lorvanor.config
  (:require [clojure.edn :as edn]
            [clojure.java.io :as io]))

(def env (edn/read-string (slurp (io/resource "settings.edn"))))

(defn ff-on? [flag] (contains? (:features env) flag))
