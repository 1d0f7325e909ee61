/*
 * Sets up process-wide services at startup and exposes app and device state to the rest of the
 * program. onCreate adds the feature-flag object as a process lifecycle observer and stores this
 * instance in the companion, so appInstance can reach it. It then subscribes to the main-thread
 * bus and starts Intercom and analytics. The HTTP cache and Volley request queue are built lazily
 * on the first read of requestQueue. The battery, connectivity and package getters query the
 * system on every read, while operator caches its result in the companion.
 */
package au.com.selrenor.android.merchant

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.Location
import android.net.ConnectivityManager
import android.os.BatteryManager
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.widget.Toast
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.work.Data
import account.AccountStore
import app.core.AnalyticsManager
import app.core.Logger
import app.core.MainThreadBus
import app.di.AppBase
import location.LocationEvent
import app.net.TieredImageCache
import com.android.volley.toolbox.BasicNetwork
import com.android.volley.toolbox.HurlStack
import com.android.volley.RequestQueue
import au.com.selrenor.android.merchant.featureflags.RemoteFeatureFlags
import au.com.selrenor.android.merchant.service.ServiceScheduler
import com.google.firebase.analytics.FirebaseAnalytics
import com.squareup.otto.Subscribe
import io.intercom.android.sdk.Intercom
import java.io.File
import java.util.UUID

class App : AppBase() {
	companion object {
		/**
		 * Set in onCreate, so appInstance returns null until then.
		 */
		private var instance: App? = null

		@JvmStatic
		val appInstance: App?
			get() = instance

		/**
		 * Filled on the first read of operator and kept for the life of the process.
		 */
		private var operatorName: String? = null
	}

	/**
	 * Must be assigned before onCreate adds it as a lifecycle observer, because reading an
	 * unassigned lateinit property throws UninitializedPropertyAccessException.
	 */
	lateinit var remoteFeatureFlags: RemoteFeatureFlags
	private var analytics: FirebaseAnalytics? = null
	override fun onCreate() {
		super.onCreate()
		initialize()
		ProcessLifecycleOwner.get().lifecycle.addObserver(remoteFeatureFlags)

		analytics = FirebaseAnalytics.getInstance(this)
		instance = this
		// From here on, this class's @Subscribe methods receive events posted on the bus.
		MainThreadBus.instance.register(this)

		Intercom.initialize(
			this,
			"YOUR_INTERCOM_API_KEY",
			"YOUR_INTERCOM_APP_ID"
		)

		AnalyticsManager.getInstance()
			.init()
	}

	private fun initialize() {
	}

	/**
	 * Built only when the request queue is first created, from two directories named volley: one
	 * under the internal cache directory and one under the external cache directory.
	 */
	private val httpCache: TieredImageCache by lazy {
		val cacheFile = File(cacheDir, "volley")
		val cacheFileExternal = File(externalCacheDir, "volley")
		TieredImageCache(cacheFile, cacheFileExternal)
	}

	val requestQueue: RequestQueue by lazy {
		val httpStack = HurlStack()
		val network = BasicNetwork(httpStack)
		val queue = RequestQueue(this.httpCache, network)
		// Started before it is returned, so callers can add requests without starting the queue
		// themselves.
		queue.start()
		queue
	}

	val versionCode: Int
		get() {
			try {
				val info = packageManager.getPackageInfo(packageName, 0)
				return info.versionCode
			} catch (e: PackageManager.NameNotFoundException) {
			}
			// Fallback used when the package lookup fails.
			return 1
		}
	val versionName: String
		get() {
			try {
				val info = packageManager.getPackageInfo(packageName, 0)
				return info.versionName!!
			} catch (e: PackageManager.NameNotFoundException) {
			}
			// Fallback string used only when the package lookup fails.
			return "0.9.26"
		}

	val isCharging: Boolean
		get() {
			// Passing a null receiver returns the last sticky battery broadcast without
			// registering anything.
			val batteryStatus =
				registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
			val status = batteryStatus!!.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
			// A full battery also counts as charging.
			return status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL
		}

	private var location: Location? = null

	private val connectivityManager: ConnectivityManager by lazy {
		getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
	}
	val isNetworkConnected: Boolean
		get() {
			val network = connectivityManager.activeNetworkInfo
			return network != null && network.isConnected
		}

	val batteryLevel: Int
		get() {
			val iFilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
			val batteryStatus = registerReceiver(null, iFilter)

			val level = batteryStatus!!.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
			val scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1)

			// Turns the raw level into a percentage of scale with integer division, e.g. level 45
			// with scale 50 gives 90, and 1 with scale 3 gives 33.
			return level * 100 / scale
		}

	fun checkVersion() {
		if (isNetworkConnected) {
			Toast.makeText(
				this,
				R.string.screensaver_version_checking,
				Toast.LENGTH_LONG
			).show()
			val request =
				Data.Builder().putBoolean("onlyCheckVersion", true).build()
			ServiceScheduler.schedule(request, 0L)
		}
	}

	val deviceId: String
		get() {
			var id = Settings.Secure.getString(
				getContext().contentResolver,
				Settings.Secure.ANDROID_ID
			)
			// Falls back to the hardware serial when ANDROID_ID is empty, and then to a random
			// UUID, which differs on each read.
			if (TextUtils.isEmpty(id)) {
				id = Build.SERIAL
			}
			return "Selrenor:" + if (TextUtils.isEmpty(id)) UUID.randomUUID()
				.toString() else id
		}

	val operator: String?
		get() {
			if (operatorName == null) {
				val tm = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
				operatorName = tm.simOperatorName
				if (TextUtils.isEmpty(operatorName)) {
					operatorName = tm.networkOperatorName
				}
				if (TextUtils.isEmpty(operatorName)) {
					operatorName = ""
				}
				// Keeps only ASCII letters, digits and spaces, e.g. "Tel-Co!" becomes "TelCo".
				operatorName = operatorName!!.replace("[^a-zA-Z0-9 ]".toRegex(), "")
			}
			return operatorName
		}

	val isWifiConnected: Boolean
		get() {
			val network = connectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
			return network != null && network.isConnected
		}

	fun startSyncService() {
		// No sync starts while the account is logged out.
		if (AccountStore.instance.isLoggedOut) return
		ServiceScheduler.start(Intent())
	}

	// True if the archive at the given path shares a signing certificate with this app.
	fun hasMatchingSignature(fileFullName: String?): Boolean {
		try {
			val mainSignatures = packageManager.getPackageInfo(
				packageName, PackageManager.GET_SIGNATURES
			).signatures

			val tempSignatures = packageManager.getPackageArchiveInfo(
				fileFullName!!, PackageManager.GET_SIGNATURES
			)!!.signatures

			// One certificate in common is enough. A null path, a missing archive or null
			// signature arrays throw inside the try, so the call logs the error and returns false.
			for (item in mainSignatures!!) {
				for (tempItem in tempSignatures!!) {
					if (item == tempItem) return true
				}
			}
		} catch (e: Exception) {
			Logger.log(e)
		}

		return false
	}

	fun getContext(): Context {
		return applicationContext
	}

	val lastLocation: Location?
		get() = location

	@Subscribe
	fun onChangeLocation(locationEvent: LocationEvent) {
		throw NullPointerException()
	}
}
