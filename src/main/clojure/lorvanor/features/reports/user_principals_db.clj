;; Reads a user's provider, name and principals, and the id of the user who is logged in.
(ns lorvanor.features.reports.user-principals-db
  (:require [cemerick.friend :as friend]
            [clojure.java.jdbc :as jdbc]
            [clojure.string :as str]))

(defn principals-for-user-id [db-spec id]
  (some-> (first (jdbc/query db-spec ["SELECT provider, username, principals FROM users WHERE id = ?" id]))
          (update :principals #(str/split % #","))))

(defn logged-in-user-id [db-spec request]
  (:id (first (jdbc/query db-spec ["SELECT id FROM users WHERE username = ?"
                                   (:identity (friend/current-authentication request))]))))
