;; Questions about the logged-in user.
(ns lorvanor.auth.utils
  (:require [cemerick.friend :as friend]))

(defn admin? [request] (contains? (:roles (friend/current-authentication request)) :admin))
