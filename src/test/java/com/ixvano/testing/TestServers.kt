package com.ixvano.testing

import com.ixvano.android.photocollection.function.newsletter.db.entity.Newsletter
import com.ixvano.stubs.AplServer
import com.ixvano.stubs.CloudServer

/** The stand-in servers, one of each per JVM: the app builds some clients once. */
object TestServers {
    val apl by lazy { AplServer(Newsletter.Service.entries.associate { it.id to it.basicAuthHeader }) }
    val cloud by lazy { CloudServer() }
}
