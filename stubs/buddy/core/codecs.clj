;; Stand-in for buddy's codecs: UTF-8 bytes and Base64 (URL-safe and unpadded when asked) over the JDK.
(ns buddy.core.codecs
  (:import [java.util Base64]))

(defn str->bytes [s] (.getBytes ^String s "UTF-8"))

(defn bytes->b64-str [bs url-safe?]
  (.encodeToString (if url-safe? (.withoutPadding (Base64/getUrlEncoder)) (Base64/getEncoder)) bs))

(defn b64->str [s url-safe?]
  (String. (.decode (if url-safe? (Base64/getUrlDecoder) (Base64/getDecoder)) ^String s) "UTF-8"))
