;; Stand-in for friend: authenticate runs the workflows, the first identity wins and a workflow may
;; answer with a response; authenticated lets its body run only when there is an identity.
(ns cemerick.friend)

(def ^:dynamic *identity* nil)

(defn current-authentication [request] (::identity request))

(defn authenticate [handler {:keys [workflows]}]
  (fn [request]
    (let [found (some #(% request) workflows)]
      (if (:status found)
        found
        (binding [*identity* found]
          (handler (assoc request ::identity found)))))))

(defmacro authenticated [& body]
  `(if *identity*
     (do ~@body)
     {:status 401 :headers {"WWW-Authenticate" "Basic realm=\"lorvanor\""} :body "Unauthorized"}))
