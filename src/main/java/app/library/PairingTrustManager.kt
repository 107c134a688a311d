/*
 * Accepts a pairing peer, on the client or the server side alike, only when its chain passes
 * requireSingle. It returns no accepted issuers, so it names no certificate authority to the peer.
 */
package app.library

import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager

private class PairingTrustManager : X509TrustManager {
    override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String?) { requireSingle(chain) }
    override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String?) { requireSingle(chain) }
    override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()

    private fun requireSingle(chain: Array<X509Certificate>) {
        // Accepts only a chain of one certificate that is signed by its own key.
        if (chain.size != 1) throw CertificateException("unexpected pairing certificate chain")
        // verify throws when the signature does not check against the certificate's own public
        // key, and that rejects the chain.
        chain[0].verify(chain[0].publicKey)
    }
}
