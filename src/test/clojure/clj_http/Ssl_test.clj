;; Checks that clj_http.Ssl, built around Apache's strict hostname verifier, matches a bare domain
;; and a subdomain against "*.example.com" and rejects another domain.
(ns clj-http.Ssl-test
  (:use clojure.test))

(deftest verify-wildcard-bare-domain
  (let [v (clj_http.Ssl. (org.apache.http.conn.ssl.StrictHostnameVerifier.))
        cns (into-array ["*.example.com"])]
    ;; Success shows up as a nil return. A mismatch throws SSLException.
    (is (nil? (.verify v "example.com" cns nil)))
    (is (nil? (.verify v "a.example.com" cns nil)))
    (is (thrown? javax.net.ssl.SSLException (.verify v "example.org" cns nil)))
    (is (nil? (.verify v "example.com"
                       ;; A stub certificate gives only a subject CN and reports no alternative
                       ;; names.
                       (proxy [java.security.cert.X509Certificate] []
                         (getSubjectX500Principal []
                           (javax.security.auth.x500.X500Principal. "CN=*.example.com"))
                         (getSubjectAlternativeNames [] nil)))))))
