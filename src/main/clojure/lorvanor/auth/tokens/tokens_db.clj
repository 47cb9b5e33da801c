;; Stores and reads access tokens through query functions that defqueries generates from
;; tokens.sql. Records go through to-insertable before insert (dates converted, keys put in db
;; form) and through to-readable after select (kebab keys, expiry parsed back from SQL time).
(ns lorvanor.auth.tokens.tokens-db
  (:require [clj-time.coerce :as cc]
            [codescene.features.util.maps :refer [->db-keys ->kebab]]
            [medley.core :as m]
            [yesql.core :refer [defqueries]]))

(defqueries "lorvanor/auth/tokens.sql")

(defn to-insertable
  [t]
  (-> t
      (m/update-existing :expires-at cc/to-date)
      (m/update-existing :used-at cc/to-date)
      ->db-keys))

(defn to-readable
  [t]
  (-> t
      ->kebab
      (m/update-existing :expires-at cc/from-sql-time)
      (m/update-existing :used-at cc/from-sql-time)))

(defn tokens-for-user [db-spec id]
  (->> (select-tokens-for-user {:id id} {:connection db-spec})
       (mapv to-readable)))

(defn all-tokens [db-spec]
  (->> (select-all-tokens {} {:connection db-spec})
       (mapv to-readable)))

(defn insert-token [db-spec token]
  ;; Yields only the first value of the map that save-token<! returns.
  (->> (save-token<! (to-insertable token) {:connection db-spec})
       vals
       first))

(defn update-used-at [db-spec token-id]
  (update-used-at! {:id token-id} {:connection db-spec}))

(defn delete-token [db-spec user-id token-id]
  ;; A user id limits the delete to that user's token; nil deletes the token by id alone.
  (if user-id
    (delete-user-token! {:id token-id :user_id user-id} {:connection db-spec})
    (delete-token! {:id token-id} {:connection db-spec})))
