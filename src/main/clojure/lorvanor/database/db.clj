;; The db-spec for the configured database.
(ns lorvanor.database.db
  (:require [lorvanor.config :as config]))

(defn persistent-connection [] {:connection-uri (:database-url config/env)})
