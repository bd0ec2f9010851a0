/*
 * Replaces Glide's network loader for GlideUrl to InputStream with an OkHttp client that speaks
 * HTTP/1.1 only, never retries a failed connection, and uses fixed timeouts. TLS is built from the
 * platform's default trust store. registerComponents creates the X509TrustManager and SSLContext
 * first, because the OkHttp builder needs both the socket factory and its matching trust manager.
 * If any step throws, it falls back to the superclass registration instead.
 */
package com.taltarex.uniplugin

import android.content.Context

import com.bumptech.glide.Glide
import com.bumptech.glide.Registry
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.module.AppGlideModule
import java.io.InputStream
import java.security.KeyStore
import java.security.SecureRandom
import java.util.Arrays
import java.util.Collections
import java.util.concurrent.TimeUnit

import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

import okhttp3.OkHttpClient
import okhttp3.Protocol

@com.bumptech.glide.annotation.GlideModule
class GlideModule : AppGlideModule() {
    /**
     * Returning false stops Glide from reading modules declared in the manifest.
     */
    override fun isManifestParsingEnabled(): Boolean {
        return false
    }

    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        try {
            //创建SSLContext
            val sslContext: SSLContext = SSLContext.getInstance("SSL")
            val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            // A null KeyStore makes the factory use the system's default trusted certificates.
            trustManagerFactory.init(null as KeyStore?)
            // first throws NoSuchElementException when no X509TrustManager exists, which the catch
            // below handles.
            val trustManager = trustManagerFactory.trustManagers.first { it is X509TrustManager } as X509TrustManager
            //初始化
            sslContext.init(null, arrayOf<TrustManager>(trustManager),  SecureRandom()
            )
            //获取SSLSocketFactory对象
            val socketFactory: SSLSocketFactory = sslContext.socketFactory



            // replace drops every loader already registered for this model and data pair, so all
            // GlideUrl loads go through this client.
            registry.replace(
                GlideUrl::class.java, InputStream::class.java,
                OkHttpUrlLoader.Factory(
                    OkHttpClient.Builder()
                        .protocols(Collections.unmodifiableList(Arrays.asList<Protocol?>(Protocol.HTTP_1_1)))
                        .retryOnConnectionFailure(false)
                        .connectTimeout(10, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .writeTimeout(30, TimeUnit.SECONDS)
                        .sslSocketFactory(socketFactory, trustManager)
                        .build()
                )
            )



        }catch (ex: Exception){
            // Any failure in building the TLS setup or the client ends up here, and this client is
            // not registered.
            super.registerComponents(context, glide, registry)
        }
    }
}
