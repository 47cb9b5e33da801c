(ns lorvanor.views.configurations.user-tokens
  (:require [lorvanor.auth.utils :as auth-utils]
            [lorvanor.auth.tokens :as auth-tokens]
            [lorvanor.config :as config]
            [lorvanor.database.db :as db]
            [lorvanor.views.rendering.context-aware-view :as view]
            [compojure.core :refer [context defroutes GET POST]]
            [ring.util.codec :refer [url-encode]]
            [lorvanor.auth.auth :as auth]
            [lorvanor.features.reports.user-principals-db :as user-principals-db]))

(defn- user-tokens-view
  ([request]
   (user-tokens-view request nil nil))
  ;; Validation errors and the created token go straight into the template context; the
  ;; one-argument form passes nil for both.
  ([request validation-errors created-token]
   (let [admin? (auth-utils/admin? request)
         context {:is-admin admin?
                  :vscode (some? (:vscode (:params request)))
                  :user-tokens (config/ff-on? :user-tokens)
                  :created-token created-token
                  :validation-errors validation-errors
                  :tokens (if admin? (auth-tokens/get-all-users-tokens)
                                     ;; Admins get every user's tokens; everyone else gets only the
                                     ;; tokens of the logged-in user.
                                     (auth-tokens/get-user-tokens (user-principals-db/logged-in-user-id (db/persistent-connection) request)))}]
     (view/render "lorvanor/views/configuration/user-tokens-view.html" context))))

(defn- delete-user-token [request]
  (let [admin? (auth-utils/admin? request)
        ;; Admins pass no user id; other users are limited to their own tokens
        user-id (when-not admin? (user-principals-db/logged-in-user-id (db/persistent-connection) request))
        token-id (-> request :params :id)]
    (auth-tokens/delete-user-token user-id token-id)
    (view/redirect "/configuration/user/token" :see-other)))

(defn vscode-redirect [{:keys [secret label user-id]}]
  ;; The token's secret and label, URL-encoded, and its user id go into the URI the editor receives.
  (view/redirect (format "vscode://codescene.codescene-vscode?token=%s&name=%s&user-id=%s" (url-encode secret) (url-encode (str label)) user-id) :see-other))

(defn- create-user-token [request]
  (let [user-id (user-principals-db/logged-in-user-id (db/persistent-connection) request)
        tokens (auth-tokens/get-user-tokens user-id)
        label (-> request :params :label)]
    ;; The cap counts the logged-in user's tokens, admins included: with 9 existing a tenth is
    ;; created, with 10 the page shows an error.
    (if (< (count tokens) 10)
      ;; Expiry is read from :tokens-expiry-days in the config env map.
      (let [new-token (auth-tokens/create-user-token user-id label (:tokens-expiry-days config/env))]
        (if (some? (:vscode (:params request)))
          (vscode-redirect new-token)
          (user-tokens-view request nil new-token)))
      (user-tokens-view request ["Cannot have more than 10 tokens active."] nil))))

;; Each route returns its handler, which compojure then calls with the request
(defroutes token-routes
  (context "/" []
    (GET "/token" [] (cemerick.friend/authenticated user-tokens-view))
    (POST "/token" [] (cemerick.friend/authenticated create-user-token))
    (POST "/token/delete" [] (cemerick.friend/authenticated delete-user-token))))
