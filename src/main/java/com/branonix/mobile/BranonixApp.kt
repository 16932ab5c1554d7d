/*
 * Builds the app's shared objects once at process start and supplies the process-wide Coil image
 * loader. onCreate builds them in dependency order: Store first, then Net on Store, then Repo on
 * both, then the player and updater, then Connect, RemoteVolume and GetSongs, which take the
 * earlier ones. Other code reaches them by casting the application. The loader asks for net.client
 * through a lambda, so net must be set before any image loads.
 */
package com.branonix.mobile

import android.app.Application
import coil3.ImageLoader
import coil3.PlatformContext
import coil3.SingletonImageLoader
import coil3.Uri
import coil3.disk.DiskCache
import coil3.disk.directory
import coil3.memory.MemoryCache
import coil3.network.okhttp.OkHttpNetworkFetcherFactory
import coil3.request.crossfade
import com.branonix.mobile.data.GetSongs
import com.branonix.mobile.data.Net
import com.branonix.mobile.data.Repo
import com.branonix.mobile.data.Store
import com.branonix.mobile.data.Updater
import com.branonix.mobile.player.Connect
import com.branonix.mobile.player.PlayerConn
import com.branonix.mobile.player.RemoteVolume
import kotlin.io.resolve

class BranonixApp : Application(), SingletonImageLoader.Factory {
    lateinit var store: Store
    lateinit var net: Net
    lateinit var repo: Repo
    lateinit var player: PlayerConn
    lateinit var connect: Connect
    lateinit var remoteVolume: RemoteVolume
    lateinit var getSongs: GetSongs
    lateinit var updater: Updater

    override fun onCreate() {
        super.onCreate()
        // Registers this class as the factory for Coil's singleton loader, which is then built by
        // newImageLoader.
        SingletonImageLoader.setSafe(this)
        store = Store(this)
        net = Net(this, store)
        repo = Repo(this, net, store)
        player = PlayerConn(this, store)
        updater = Updater(this, net)
        connect = Connect(net, repo, player, store)
        remoteVolume = RemoteVolume(connect, player)
        getSongs = GetSongs(net, repo, player)
    }

    override fun newImageLoader(context: PlatformContext): ImageLoader =
        ImageLoader.Builder(context)
            .components {
                // cover art loads through the same OkHttp client Net uses
                add(OkHttpNetworkFetcherFactory(callFactory = { net.client }), Uri::class)
            }
            .memoryCache { MemoryCache.Builder().maxSizePercent(context, 0.20).build() }
            .diskCache {
                // Cover images are cached on disk in a covers folder under the cache directory,
                // capped at 200L shl 20 = 209,715,200 bytes.
                DiskCache.Builder()
                    .directory(cacheDir.resolve("covers"))
                    .maxSizeBytes(200L shl 20)
                    .build()
            }
            .crossfade(true)
            .build()
}
