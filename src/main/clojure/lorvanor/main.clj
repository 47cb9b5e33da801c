;; Starts the program: creates the schema with its seed and serves the token pages with Jetty,
;; behind parameter parsing and authentication.
(ns lorvanor.main
  (:require [cemerick.friend :as friend]
            [clojure.java.jdbc :as jdbc]
            [compojure.core :refer [context]]
            [lorvanor.auth.auth :as auth]
            [lorvanor.config :as config]
            [lorvanor.database.db :as db]
            [lorvanor.views.configurations.user-tokens :refer [token-routes]]
            [ring.adapter.jetty :refer [run-jetty]]
            [ring.middleware.keyword-params :refer [wrap-keyword-params]]
            [ring.middleware.params :refer [wrap-params]]))

(def app
  (-> (context "/configuration/user" [] token-routes)
      (friend/authenticate {:workflows [auth/bearer-workflow auth/basic-workflow]})
      wrap-keyword-params
      wrap-params))

(defn create-schema []
  (jdbc/db-do-commands (db/persistent-connection) ["RUNSCRIPT FROM 'classpath:/schema.sql'"]))

(defn -main [& _]
  (create-schema)
  (run-jetty app {:port (:port config/env)}))
