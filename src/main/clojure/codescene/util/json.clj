;; JSON text to and from Clojure data, with keyword keys; byte arrays are written as Base64.
(ns codescene.util.json
  (:require [cheshire.core :as cheshire]))

(defn parse-string [s] (cheshire/parse-string s true))

(defn generate-string [x] (cheshire/generate-string x))
