;; Wraps another X509HostnameVerifier, held as the class state, as an AbstractVerifier. Checking a
;; host against CNs and alts calls the wrapped verifier first; if it fails, each "*."-prefixed CN
;; is retried without its prefix, and the first error is rethrown only if no retry passes.
(ns clj-http.Ssl
  (:refer-clojure)
  (:import (org.apache.http.conn.ssl AbstractVerifier X509HostnameVerifier)))

(gen-class
  :name clj_http.Ssl 
  :extends org.apache.http.conn.ssl.AbstractVerifier
  :state delegate
  :init init
  :constructors {[org.apache.http.conn.ssl.X509HostnameVerifier] []})

;; The empty vector passes no arguments to the superclass constructor; the delegate becomes the
;; state read by .delegate.
(defn -init [delegate]
  (println :init)
  [[] delegate])

;; Retries verification with each wildcard CN stripped of its "*." prefix;
;; sets ok to true when one of them passes.
(defn check-cns [delegate host cns alts ok]
  (doseq [cn (seq cns)]
    (println :trying cn)
    (when (.startsWith cn "*.")
      (try
        (println :verifying (subs cn 2))
        ;; Each stripped CN is checked alone as a one-element array, so "*.example.com" becomes
        ;; ["example.com"].
        (.verify delegate
                 host (into-array java.lang.String [(subs cn 2)]) alts)
        (println :good!)
        (reset! ok true)
        ;; A failed retry is swallowed, so the remaining CNs are still tried.
        (catch Exception e
          (println :still-bad e))))))

(defn -verify
  ([^clj_http.Ssl this ^String host ^"[Ljava.lang.String;" cns ^"[Ljava.lang.String;" alts]
   (println :foo host (seq cns) (seq alts))
   (let [delegate (.delegate this)
         ok (atom false)]
     (try
       (println :verifying)
       (.verify delegate host cns alts)
       (println :???)
       (catch Exception e
         (println :caught! e)
         (check-cns delegate host cns alts ok)
         (println :ok @ok)
         ;; Rethrowing the first exception keeps the delegate's original failure when no stripped
         ;; CN matches.
         (when-not @ok
           (throw e))))))
  ([^clj_http.Ssl this ^javax.net.ssl.SSLSocket socket]
   (println :bar)))
