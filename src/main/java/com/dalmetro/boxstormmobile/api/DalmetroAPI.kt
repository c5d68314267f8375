package com.dalmetro.boxstormmobile.api

import android.content.Context
import android.net.ConnectivityManager

import com.dalmetro.boxstormmobile.BuildConfig
import com.dalmetro.boxstormmobile.PreferenceManager
import com.dalmetro.boxstormmobile.dalmetro_objects.InventoryEventType
import com.dalmetro.boxstormmobile.dalmetro_objects.Quantity
import com.dalmetro.boxstormmobile.data_types.FONumber
import com.dalmetro.boxstormmobile.data_types.Money
import com.dalmetro.boxstormmobile.network.APICredentialInterceptor
import com.dalmetro.boxstormmobile.network.APITrafficInterceptor
import com.dalmetro.boxstormmobile.network.ConnectionCheckInterceptor
import com.dalmetro.boxstormmobile.network.PendingUpdateInterceptor
import com.dalmetro.boxstormmobile.serialization.FOMoneyDeserializer
import com.dalmetro.boxstormmobile.serialization.FONumberSerializer
import com.dalmetro.boxstormmobile.serialization.InventoryEventTypeDeserializer
import com.dalmetro.boxstormmobile.serialization.QuantityDeserializer
import com.dalmetro.boxstormmobile.serialization.QuantitySerializer
import com.google.gson.GsonBuilder

import java.io.IOException
import java.io.InputStream
import java.security.KeyStore
import java.security.cert.CertificateFactory

import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The field is only read here, so getAPI builds a new service each time it is called.
 */
object DalmetroAPI {
  private var api: DalmetroAPIService? = null

  /**
   * Returns the API service, building one with the auth token stored in the
   * PreferenceManager when none is cached.
   */
  fun getAPI(applicationContext: Context?): DalmetroAPIService {
    var service = api
    if (service == null) {
      // A null context throws NullPointerException here. The token is read once and handed to the
      // credential interceptor, so a token saved later does not reach a service that was already
      // built.
      service = buildAPIService(PreferenceManager(applicationContext!!).apiToken, applicationContext)
    }
    return service
  }

  /**
   * Returns an empty key store.
   */
  private fun newEmptyKeyStore(password: CharArray?): KeyStore {
    return try {
      val keyStore = KeyStore.getInstance(KeyStore.getDefaultType())
      val `in`: InputStream? = null // By convention, 'null' creates an empty key store.
      keyStore.load(`in`, password)
      keyStore
    } catch (e: IOException) {
      throw AssertionError(e)
    }
  }

  /**
   * This method just generates a trust manager from a certificate input stream
   */
  private fun getTrustManagerForCert(`in`: InputStream): TrustManager {
    val certificateFactory = CertificateFactory.getInstance("X.509")
    val rootCertificates = certificateFactory.generateCertificates(`in`)
    // An empty file would yield a trust store that accepts no server, so it is rejected early.
    if (rootCertificates.isEmpty()) {
      throw IllegalArgumentException("expected non-empty set of trusted certificates")
    }

    val password = "password".toCharArray() // Any password will work.
    val keyStore = newEmptyKeyStore(password)
    var index = 0
    for (certificate in rootCertificates) {
      // Aliases run "0", "1", ... in file order. They must be unique, because setCertificateEntry
      // replaces any entry that has the same alias.
      val certificateAlias = Integer.toString(index++)
      keyStore.setCertificateEntry(certificateAlias, certificate)
    }

    // Use it to build an X509 trust manager.
    val keyManagerFactory = TrustManagerFactory.getInstance(
        TrustManagerFactory.getDefaultAlgorithm())
    keyManagerFactory.init(keyStore)
    val trustManagers = keyManagerFactory.trustManagers
    // OkHttp's sslSocketFactory needs exactly one X509TrustManager alongside the factory, and the
    // caller casts the result to that type.
    if (trustManagers.size != 1 || trustManagers[0] !is X509TrustManager) {
      throw IllegalStateException("Unexpected default trust managers: " + trustManagers)
    }
    return trustManagers[0]
  }

  private fun buildAPIService(apiToken: String?, applicationContext: Context): DalmetroAPIService {

    val connManager = applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    val connectionCheckInterceptor = ConnectionCheckInterceptor(connManager)

    val pendingUpdateInterceptor = PendingUpdateInterceptor(applicationContext)

    val apiCredentialInterceptor = APICredentialInterceptor(apiToken)

    // Application interceptors run in the order they are added, so connectivity is checked before
    // credentials or pending updates are handled. The network interceptor sees the request as it
    // goes on the wire.
    val builder = OkHttpClient.Builder()
        .addInterceptor(connectionCheckInterceptor)
        .addInterceptor(apiCredentialInterceptor) // Add the Authorization header, as necessary.
        .addInterceptor(pendingUpdateInterceptor) // Retry pending updates in next request, if exists.
        .addNetworkInterceptor(APITrafficInterceptor()) // Conduct logging for debugging purposes.

    // - Load the certificate file.
    // - Build an SSL socket factory that trusts it and hand it to okhttp.

    if (!BuildConfig.DEV) {

      // Note: These exceptions will only be triggered in production builds, so I'm leaving the
      // printStackTrace calls in here so that we have some log records of what has gone wrong;
      // if you attempt to debug this, remember that.
      try {
        // Only non-DEV builds reach this, and root.pem must be in assets. DEV builds keep the
        // platform's default trust.
        val cf = applicationContext.assets.open("root.pem")
        val trustManager = getTrustManagerForCert(cf) as X509TrustManager
        val sslContext = SSLContext.getInstance("TLS")
        // Null key managers mean no client certificate is offered. Null randomness uses the
        // default source.
        sslContext.init(null, arrayOf(trustManager), null)
        builder.sslSocketFactory(sslContext.socketFactory, trustManager)
      } catch (e: Exception) {
        e.printStackTrace()
      }

    }

    val okHttpClient = builder.build()

    // FONumber uses a hierarchy adapter, so its subclasses are covered too. The other adapters
    // match their exact type only. The quoted 'Z' is matched as literal text, so times are parsed
    // in the device's default time zone.
    val gson = GsonBuilder()
        .registerTypeHierarchyAdapter(FONumber::class.java, FONumberSerializer())
        .registerTypeAdapter(Quantity::class.java, QuantityDeserializer())
        .registerTypeAdapter(Quantity::class.java, QuantitySerializer())
        .registerTypeAdapter(InventoryEventType::class.java, InventoryEventTypeDeserializer())
        .registerTypeAdapter(Money::class.java, FOMoneyDeserializer())
        .setDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")
        .create()

    // Retrofit requires the base URL to end in "/". Endpoint paths are relative, so "v1/item"
    // resolves under /api/.
    val retroFitClient = Retrofit.Builder()
        .baseUrl(PreferenceManager(applicationContext).serverUrl)
        .client(okHttpClient)
        .addConverterFactory(GsonConverterFactory.create(gson))
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .build()

    return retroFitClient.create(DalmetroAPIService::class.java)

  }

}
