;; Specs shared by the project: bounded strings, ids and date-times.
(ns codescene.specs
  (:require [clojure.spec.alpha :as s]))

(defn string-n
  ([max] (string-n 1 max))
  ([min max] (s/and string? #(<= min (count %) max))))

(s/def ::id pos-int?)
(s/def ::datetime #(instance? org.joda.time.DateTime %))
