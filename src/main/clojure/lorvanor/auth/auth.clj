;; Workflows that log a request in: HTTP Basic against the users' password hashes, or Bearer with
;; a personal access token. The identity holds the roles that the user's provider maps the user's
;; principals to.
(ns lorvanor.auth.auth
  (:require [buddy.core.codecs :as bc]
            [buddy.hashers :as hashers]
            [cemerick.friend]
            [clojure.java.jdbc :as jdbc]
            [clojure.string :as str]
            [lorvanor.auth.tokens :as tokens]
            [lorvanor.database.db :as db]))

(defn- credentials [request scheme]
  (second (re-matches (re-pattern (str scheme " (.+)")) (get-in request [:headers "authorization"] ""))))

(defn- answer [{:keys [error user auth-provider]}]
  (if error
    {:status 401 :body error}
    {:identity (:username user)
     :roles (set (keep (:auth-provider/role-mapping auth-provider) (:principals user)))}))

(defn basic-workflow [request]
  (when-let [[username password] (some-> (credentials request "Basic") (bc/b64->str false) (str/split #":" 2))]
    (let [db-spec (db/persistent-connection)
          user (first (jdbc/query db-spec ["SELECT id, password FROM users WHERE username = ?" username]))]
      (when (and user password (:valid (hashers/verify password (:password user))))
        (answer (#'tokens/get-user-data db-spec {:user-id (:id user)}))))))

(defn bearer-workflow [request]
  (when-let [token (credentials request "Bearer")]
    (let [db-spec (db/persistent-connection)
          data (try (tokens/validate db-spec token) (catch Exception _ {:error "Invalid token."}))]
      (when-not (:error data) (tokens/update-token-use db-spec (-> data :user :token-id)))
      (answer data))))
