package app.lorbetix

import java.net.InetAddress

/** The address and port encoded in a LAN service name ("Pocket Museum-a-b-c-d-port"). */
data class ResolvedHost(@JvmField val address: InetAddress, @JvmField val port: Int)
