;; Renders a template with its context into an HTML response, and answers redirects.
(ns lorvanor.views.rendering.context-aware-view
  (:require [ring.util.response :as response]
            [stencil.core :as stencil]
            [stencil.loader :as loader]))

(loader/set-cache {})

(defn render [template context]
  (-> (response/response (stencil/render-file template context))
      (response/content-type "text/html; charset=utf-8")))

(defn redirect [uri status] (response/redirect uri status))
