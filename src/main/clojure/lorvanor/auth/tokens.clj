;; Issues, lists, validates and deletes personal access tokens that are stored per user. A token is
;; URL-safe Base64 text of a JSON map holding the user id and random bytes. Only its hash is
;; stored, and the plain secret is handed back once, by create-user-token. To validate a token, the
;; code decodes the user id, checks the token against that user's stored hashes, and then resolves
;; the user's principals and an active auth provider of the matching type. The listing functions
;; delete expired rows as a side effect.
(ns lorvanor.auth.tokens
  (:require [buddy.core.codecs :as bc]
            [buddy.hashers :as hashers]
            [buddy.core.nonce :as nonce]
            [lorvanor.auth.auth-db :as auth-db]
            [lorvanor.auth.tokens.tokens-db :as tokens-db]
            [lorvanor.features.reports.user-principals-db :as user-principals-db]
            [lorvanor.database.db :as db]
            [codescene.specs :as specs]
            [clojure.spec.alpha :as s]
            [clj-time.core :as tc]
            [codescene.util.json :as json]
            [medley.core :as m]
            [taoensso.timbre :as log]))

(s/def ::hashed (specs/string-n 255))
(s/def ::user-id ::specs/id)
(s/def ::id ::specs/id)
(s/def ::label (specs/string-n 0 255))
(s/def ::used-at (s/nilable ::specs/datetime))
(s/def ::expires-at ::specs/datetime)

(s/def ::db-token (s/keys :req-un [::hashed
                                   ::user-id
                                   ::id
                                   ::used-at
                                   ::expires-at
                                   ::label]))

;; These options are passed to derive when a token is stored. Verify reads the algorithm back from
;; the stored hash string.
(def hasher-options {:alg :pbkdf2+sha512 :iterations 1})

(defn token-info
  "Extract info from Bearer token"
  [tok]
  ;; Only :id and :rand are kept. The :id decides which user's rows validate will check.
  (select-keys (json/parse-string (bc/b64->str tok true)) [:id :rand]))

(defn new-token [id]
  ;; URL-safe B64 encoding of a JSON map holding the user id and 24 random bytes
  (bc/bytes->b64-str (bc/str->bytes (json/generate-string {:id id :rand (nonce/random-bytes 24)})) true))

(defn active? [token]
  ;; The expiry is exclusive, so a token checked at exactly its expires-at counts as expired.
  (tc/before? (tc/now) (:expires-at token)))

(defn- cleanup-tokens [tokens]
  ;; Deletes expired tokens and returns the active ones
  (let [grouped (group-by active? tokens)
        to-delete (get grouped false)
        to-return (get grouped true)
        db-spec (db/persistent-connection)]
    ;; run! deletes eagerly, so expired rows are gone before the active list is returned.
    (run! (fn [{:keys [user-id id]}]
            (tokens-db/delete-token db-spec user-id id))
          to-delete)
    to-return))

(s/fdef get-user-tokens
        :args (s/cat :id ::user-id)
        :ret (s/nilable (s/coll-of ::db-token)))

(defn get-user-tokens [id]
  (cleanup-tokens (tokens-db/tokens-for-user (db/persistent-connection) id)))

(s/fdef get-all-users-tokens
        :args any?
        :ret (s/coll-of ::db-token))

(defn get-all-users-tokens []
  (cleanup-tokens (tokens-db/all-tokens (db/persistent-connection))))

(defn delete-user-token [user-id token-id]
  (tokens-db/delete-token (db/persistent-connection) user-id token-id))

;; Creates a new token for the given user with label and expiry (in days);
;; returns the stored token data along with the secret and the new id.
(defn create-user-token
  [user-id label expiry-days]
  ;; For example, an expiry-days of 30 gives an expiry 30 days after now.
  (let [pure-token (new-token user-id)
        expires (tc/plus (tc/now) (tc/days expiry-days))
        token {:user-id    user-id
               :label      label
               :expires-at expires
               :hashed     (hashers/derive pure-token hasher-options)}]
    (log/infof "Created a PAT for user=%s with label %s" user-id label)
    ;; The secret exists only in the returned map and is never part of the inserted row. The value
    ;; returned by insert-token becomes :id.
    (assoc token
      :secret pure-token
      :id (tokens-db/insert-token (db/persistent-connection) token))))

(defn- get-user-data [db-spec {:keys [user-id id]}]
  (let [{:keys [provider username principals]} (user-principals-db/principals-for-user-id db-spec user-id)
        provider-pred (fn [{:auth-provider/keys [type active?]}]
                        (and active?
                             (= type provider)))
        auth-provider (m/find-first provider-pred (auth-db/all-providers db-spec))]
    (if auth-provider
      {:user {:id         user-id
              :username   username
              :principals principals
              :token-id   id}
       :auth-provider (merge auth-provider {:auth-provider/role-mapping (auth-db/provider-role-mapping db-spec (:auth-provider/id auth-provider))})}
      {:error "Inactive user."})))

;; Validates a full token string, returning the user data or an error.
(defn validate
  [db-spec token-string]
  ;; Stored hashes are verified one by one, and the first row that is both valid and unexpired
  ;; wins. An expired match is skipped but not deleted.
  (if-let [db-token (m/find-first
                     #(and (:valid (hashers/verify token-string (:hashed %))) (active? %))
                     ;; The id comes from the unverified token and only narrows the candidate rows.
                     ;; The hash check is what accepts a token.
                     (tokens-db/tokens-for-user db-spec (:id (token-info token-string))))]
    (get-user-data db-spec db-token)
    {:error "Invalid token."}))

(defn update-token-use
  [db-spec token]
  (tokens-db/update-used-at db-spec token))
