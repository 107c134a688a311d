/*
 * Supplies one EC certificate chain and private key to TLS handshakes on sockets or engines, on
 * the client or server side. The choose and list methods answer only for key type EC, naming the
 * alias held in aliasSource's base; chain and key lookups succeed only for that alias.
 */
package app.library

import java.net.Socket
import java.security.Principal
import java.security.PrivateKey
import java.security.cert.X509Certificate
import javax.net.ssl.SSLEngine
import javax.net.ssl.X509ExtendedKeyManager

/**
 * A key manager presenting exactly one identity: a certificate chain and its EC private key,
 * under the alias taken from [aliasSource]. Only the "EC" key type is offered.
 */
internal class SingleKeyManager(
    private val aliasSource: SettlementManager,
    private val certificates: Array<X509Certificate>,
    private val privateKey: PrivateKey,
) : X509ExtendedKeyManager() {

    /**
     * Issuer lists are ignored here and in every method below.
     */
    override fun chooseClientAlias(keyTypes: Array<out String>?, issuers: Array<out Principal>?, socket: Socket?): String? =
        if (keyTypes != null && "EC" in keyTypes) aliasSource.base as String else null

    override fun chooseEngineClientAlias(keyTypes: Array<out String>?, issuers: Array<out Principal>?, engine: SSLEngine?): String? =
        if (keyTypes != null && "EC" in keyTypes) aliasSource.base as String else null

    /**
     * The JSSE interface passes the key type in this first parameter, so the check matches key
     * type "EC" despite the parameter's name.
     */
    override fun chooseEngineServerAlias(alias: String?, issuers: Array<out Principal>?, engine: SSLEngine?): String? =
        if (alias == "EC") aliasSource.base as String else null

    override fun chooseServerAlias(alias: String?, issuers: Array<out Principal>?, socket: Socket?): String? =
        if (alias == "EC") aliasSource.base as String else null

    /**
     * base is read on each call and compared by equality, so the chain is returned only for the
     * alias current at that moment.
     */
    override fun getCertificateChain(alias: String?): Array<X509Certificate>? =
        if (alias == aliasSource.base) certificates else null

    override fun getClientAliases(keyType: String?, issuers: Array<out Principal>?): Array<String>? =
        if (keyType == "EC") arrayOf(aliasSource.base as String) else null

    override fun getPrivateKey(alias: String?): PrivateKey? =
        if (alias == aliasSource.base) privateKey else null

    override fun getServerAliases(keyType: String?, issuers: Array<out Principal>?): Array<String>? =
        if (keyType == "EC") arrayOf(aliasSource.base as String) else null
}
