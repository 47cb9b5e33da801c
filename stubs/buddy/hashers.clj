;; Stand-in for buddy's hashers: PBKDF2 with HMAC-SHA512 over the JDK. The hash string keeps
;; algorithm, iterations, salt and hash as "alg$iterations$salt$hash".
(ns buddy.hashers
  (:refer-clojure :exclude [derive])
  (:require [buddy.core.codecs :as bc]
            [buddy.core.nonce :as nonce]
            [clojure.string :as str])
  (:import [java.security MessageDigest]
           [java.util Base64]
           [javax.crypto SecretKeyFactory]
           [javax.crypto.spec PBEKeySpec]))

(defn- pbkdf2 [^String password salt iterations]
  (.getEncoded (.generateSecret (SecretKeyFactory/getInstance "PBKDF2WithHmacSHA512")
                                (PBEKeySpec. (.toCharArray password) salt iterations 512))))

(defn derive [password {:keys [alg iterations]}]
  (let [salt (nonce/random-bytes 16)]
    (str/join "$" [(name alg) iterations (bc/bytes->b64-str salt false) (bc/bytes->b64-str (pbkdf2 password salt iterations) false)])))

(defn verify [password hashed]
  (let [[alg iterations salt hash] (str/split hashed #"\$")
        b64 #(.decode (Base64/getDecoder) ^String %)]
    {:valid (and (= alg "pbkdf2+sha512")
                 (MessageDigest/isEqual (b64 hash) (pbkdf2 password (b64 salt) (Integer/parseInt iterations))))}))
