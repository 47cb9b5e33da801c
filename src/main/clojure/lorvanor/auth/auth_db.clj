;; Reads the auth providers and the role each provider maps a principal to.
(ns lorvanor.auth.auth-db
  (:require [clojure.java.jdbc :as jdbc]))

(defn all-providers [db-spec]
  (for [{:keys [id type active]} (jdbc/query db-spec ["SELECT * FROM auth_providers"])]
    #:auth-provider{:id id :type type :active? active}))

(defn provider-role-mapping [db-spec provider-id]
  (into {} (map (juxt :principal (comp keyword :role)))
        (jdbc/query db-spec ["SELECT principal, role FROM role_mappings WHERE provider_id = ?" provider-id])))
