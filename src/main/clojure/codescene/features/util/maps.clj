;; Turns map keys between kebab-case and the database's snake_case.
(ns codescene.features.util.maps
  (:require [clojure.string :as str]))

(defn ->db-keys [m] (update-keys m #(keyword (str/replace (name %) "-" "_"))))

(defn ->kebab [m] (update-keys m #(keyword (str/replace (name %) "_" "-"))))
