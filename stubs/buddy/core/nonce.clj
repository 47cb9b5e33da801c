;; Stand-in for buddy's nonce: random bytes from SecureRandom.
(ns buddy.core.nonce
  (:import [java.security SecureRandom]))

(defn random-bytes [n]
  (doto (byte-array n) (->> (.nextBytes (SecureRandom.)))))
