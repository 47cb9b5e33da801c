;; Runs the jobs through the program's handler, each test on a fresh in-memory database with the seed.
(ns lorvanor.main-test
  (:require [buddy.core.codecs :as bc]
            [buddy.hashers :as hashers]
            [clojure.java.jdbc :as jdbc]
            [clojure.test :refer [deftest is use-fixtures]]
            [lorvanor.auth.tokens :as tokens]
            [lorvanor.config :as config]
            [lorvanor.database.db :as db]
            [lorvanor.main :as main]))

;; Each test gets its own H2 in-memory database: gensym makes the name unique, and
;; DB_CLOSE_DELAY=-1 keeps the database alive between the separate connections that
;; db/persistent-connection opens, so the schema and seed survive from create-schema into the test.
(use-fixtures :each
  (fn [test]
    (alter-var-root #'config/env assoc :database-url (str "jdbc:h2:mem:" (gensym) ";DB_CLOSE_DELAY=-1"))
    (main/create-schema)
    (test)))

;; Giving params makes the request a POST. With no auth, no authorization header is sent, so
;; neither workflow finds credentials.
(defn- call [auth & [path params]]
  (main/app {:request-method (if params :post :get) :uri (str "/configuration/user/token" path)
             :headers (if auth {"authorization" auth} {}) :params params}))

;; The seeded users are logged in with their username as password, sent as standard padded Base64.
(defn- basic [user] (str "Basic " (bc/bytes->b64-str (bc/str->bytes (str user ":" user)) false)))

(defn- rows [] (jdbc/query (db/persistent-connection) ["SELECT * FROM user_tokens ORDER BY id"]))

(deftest login
  (is (= 401 (:status (call nil))))
  ;; A fixed Basic credential that must be refused.
  (is (= 401 (:status (call "Basic dXNlcjp3cm9uZw=="))))
  (is (= 200 (:status (call (basic "user"))))))

(deftest list-tokens
  (tokens/create-user-token 1 "admin-token" 30)
  (tokens/create-user-token 2 "user-token" 30)
  ;; An expiry of -1 days makes a token that is already expired.
  (tokens/create-user-token 2 "expired" -1)
  (let [page (:body (call (basic "user")))]
    (is (re-find #"user-token" page))
    (is (not (re-find #"admin-token|expired|Owner" page))))
  (is (re-find #"Owner(?s).*admin-token.*user-token" (:body (call (basic "admin")))))
  ;; Only the two unexpired tokens remain as rows.
  (is (= ["admin-token" "user-token"] (map :label (rows)))))

(deftest create-token
  (let [page (:body (call (basic "user") "" {:label "ci"}))
        [row] (rows)
        secret (second (re-find #"<code>(.+)</code>" page))]
    (is (= "ci" (:label row)))
    (is (:valid (hashers/verify secret (:hashed row))))
    (is (not (re-find (re-pattern secret) (str row))))
    ;; A 30-day expiry is 2,592,000,000 ms ahead. Dividing the time left by 86,400,000 ms per day
    ;; gives just under 30, because a moment has passed since creation.
    (is (< 29 (/ (- (.getTime (:expires_at row)) (System/currentTimeMillis)) 86400000) 30)))
  ;; Nine more makes ten tokens, so the next create is refused and the count stays at 10.
  (dotimes [_ 9] (call (basic "user") "" {:label "more"}))
  (is (re-find #"Cannot have more than 10 tokens active." (:body (call (basic "user") "" {:label "x"}))))
  (is (= 10 (count (rows))))
  ;; With :vscode set, the answer is a 303 redirect carrying the secret, the URL-encoded label and
  ;; the admin's id 1.
  (let [{:keys [status headers]} (call (basic "admin") "" {:label "my ed" :vscode "1"})]
    (is (= 303 status))
    (is (re-matches #"vscode://.*\?token=[\w-]+&name=my%20ed&user-id=1" (headers "Location")))))

(deftest delete-token
  (let [own (:id (tokens/create-user-token 2 "own" 30))
        other (:id (tokens/create-user-token 1 "other" 30))]
    ;; Deleting another user's token still redirects, but the row stays.
    (is (= 303 (:status (call (basic "user") "/delete" {:id (str other)}))))
    (call (basic "user") "/delete" {:id (str own)})
    (is (= ["other"] (map :label (rows))))
    (call (basic "admin") "/delete" {:id (str (:id (tokens/create-user-token 2 "any" 30)))})
    (is (= ["other"] (map :label (rows))))))

(deftest bearer-token
  (let [{:keys [secret id]} (tokens/create-user-token 2 "api" 30)
        old (:secret (tokens/create-user-token 2 "old" -1))]
    (is (re-find #"<td>api</td>" (:body (call (str "Bearer " secret)))))
    (is (:used_at (first (rows))))
    (is (nil? (:used_at (second (rows)))))
    ;; An expired secret, a fresh new-token value and malformed text must each give exactly this
    ;; 401 map.
    (doseq [bad [old (tokens/new-token 2) "?"]]
      (is (= {:status 401 :body "Invalid token."} (call (str "Bearer " bad)))))
    ;; Deactivating every provider makes both Bearer and Basic logins fail.
    (jdbc/execute! (db/persistent-connection) ["UPDATE auth_providers SET active = FALSE"])
    (is (= "Inactive user." (:body (call (str "Bearer " secret)))))
    (is (= 401 (:status (call (basic "user")))))))
