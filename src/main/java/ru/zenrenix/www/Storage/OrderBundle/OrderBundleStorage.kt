/*
 * Caches the order bundle types (id and name pairs) in memory and in a serialized file, and
 * refreshes them from the network. On first use the object subscribes to two network subjects,
 * both delivered on the Android main thread. A version notice triggers a types request. Each types
 * list that arrives replaces the cache and is saved to the file at once. Calling init() first runs
 * the subscribing init block and only then reads the file, so a version notice that comes in
 * before the load finishes sees no cache and asks for the types.
 */
package ru.zenrenix.www.Storage.OrderBundle

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import ru.zenrenix.www.Network.Network
import ru.zenrenix.www.utils.Utils

object OrderBundleStorage {
    private const val FILE_NAME = "OrderBundleTypes.dat"
    private val versionSubscribe: Disposable
    private val typesSubscribe: Disposable
    internal var orderBundleTypes: OrderBundleTypes? = null

    init {
        this.versionSubscribe = Network.getInstance().orderBundleVersionSubject.subscribeOn(
            Schedulers.io()
        )
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer { version: Int? ->
                // Request the types list when nothing is cached or the cached version differs
                if (orderBundleTypes == null || version != orderBundleTypes!!.version) {
                    Network.getInstance().sendOrderBundleType()
                }
            }, Consumer { throwable: Throwable ->
                throwable.printStackTrace()
            })

        this.typesSubscribe = Network.getInstance().orderBundleTypeSubject.subscribeOn(
            Schedulers.io()
        )
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                Consumer { types: OrderBundleTypes ->
                    orderBundleTypes = types
                    save()
                },
                Consumer { throwable: Throwable ->
                    throwable.printStackTrace()
                }
            )
    }

    fun getNameById(id: Int): String? {
        // Linear scan returning the first matching name; gives null when nothing is cached or no
        // entry has this id.
        if (orderBundleTypes != null) for (type in orderBundleTypes!!.list) if (type.id == id) return type.name
        return null
    }


    fun init() {
        load()
    }

    private fun load() {
        // Any failure, such as a missing file or a failed cast, leaves the cache null, so the next
        // version notice triggers a network request.
        orderBundleTypes = try {
            Utils.loadFileBySerializable(FILE_NAME) as OrderBundleTypes?
        } catch (ignored: Exception) {
            null
        }
    }

    internal fun save() {
        Utils.saveFileBySerializable(FILE_NAME, orderBundleTypes)
    }

    fun clearData() {
        // Empties the list and sets its version to -1 in memory only; the file is not rewritten
        // here.
        if (orderBundleTypes != null) orderBundleTypes!!.clear()
    }
}
