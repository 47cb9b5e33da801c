;; Stand-in for yesql: defqueries defines one function a "-- name:" block of a classpath SQL file,
;; with :params bound as ? over java.jdbc. A name ending <! inserts and returns the generated
;; keys, ! executes, any other queries.
(ns yesql.core
  (:require [clojure.java.io :as io]
            [clojure.java.jdbc :as jdbc]
            [clojure.string :as str]))

(defn run-query [fn-name sql params]
  (let [run (condp #(str/ends-with? %2 %1) fn-name
              "<!" jdbc/db-do-prepared-return-keys
              "!" jdbc/execute!
              jdbc/query)]
    (fn [args {:keys [connection]}]
      (run connection (into [sql] (map #(get args (keyword %))) params)))))

(defmacro defqueries [path]
  `(do ~@(for [block (rest (str/split (slurp (io/resource path)) #"--\s*name:\s*"))
               :let [[fn-name sql] (str/split block #"\n" 2)
                     params (mapv second (re-seq #"(?<!:):([\w-]+)" sql))]]
           `(def ~(symbol (str/trim fn-name))
              (run-query ~(str/trim fn-name) ~(str/replace sql #"(?<!:):[\w-]+" "?") '~params)))))
