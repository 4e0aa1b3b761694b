/*
 * Keeps a bounded queue of ITapData items in memory and persists it to a memory-mapped file in the
 * app's files directory. On construction, the file is mapped for mapSize bytes and any previously
 * serialized list is read back into accumulatedData. Callers add items with addData and take a
 * batch with obtainData, which moves the batch into inFlightData. They then call
 * clearInFlightAndStats to either drop that batch or return it to the queue. Each of these three
 * public methods ends with syncData, which rewrites the whole accumulated list as one
 * Java-serialized object.
 */
package com.taptap.sdk.kit.internal.store

import android.content.Context
import android.support.annotation.WorkerThread
import com.taptap.sdk.kit.internal.TapLogger
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.RandomAccessFile
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel
import java.util.concurrent.CopyOnWriteArrayList

class TapDataStore<T : ITapData<T>>(
    context: Context,
    storeFileName: String,
    val maxAccumulatedData: Int,
    val mapSize: Long
) {

    companion object {
        private const val TAG = "TapDataStore"
    }

    /**
     * Holds items handed out by obtainData and not yet resolved. syncData never writes this list,
     * so these items are lost if the process ends before they are moved back.
     */
    private val inFlightData = CopyOnWriteArrayList<T>()

    private var accumulatedData = CopyOnWriteArrayList<T>()

    private var mappedByteBuffer: MappedByteBuffer? = null

    init {
        TapLogger.logd(TAG, "initialize start")
        val diskFile = File(context.filesDir, storeFileName).apply {
            if (!exists()) {
                createNewFile()
            }
        }
        // If mapping fails, the error is logged and the result is null, which leaves the store
        // working in memory only. The mapping stays usable after the RandomAccessFile is closed by
        // use.
        val mappedByteBuffer1: MappedByteBuffer? =
            RandomAccessFile(diskFile, "rw").use { file ->
                file.channel?.let { channel ->
                    kotlin.runCatching {
                        channel.map(FileChannel.MapMode.READ_WRITE, 0, mapSize)
                    }.getOrElse {
                        TapLogger.logd(TAG, it)
                        null
                    }
                }
            }
        if (mappedByteBuffer1 == null) {
            TapLogger.loge(TAG, "initialize failure MappedByteBuffer = null")
        } else {
            val dataList = kotlin.runCatching {
                // Reads the whole mapped region. On a first start the region holds no serialized
                // stream, so readObject throws and the list starts empty.
                val byteArray = ByteArray(mappedByteBuffer1.remaining())
                mappedByteBuffer1.get(byteArray)
                val inputStream = ByteArrayInputStream(byteArray)
                val obj = ObjectInputStream(inputStream).readObject()
                if (obj is List<*>) {
                    obj as? List<T>
                } else {
                    emptyList()
                }
            }.getOrElse {
                TapLogger.logd(
                    TAG,
                    "If this is the first time you start, you can ignore this error message.",
                    it
                )
                emptyList()
            }
            accumulatedData.addAll(dataList ?: emptyList())
            this.mappedByteBuffer = mappedByteBuffer1
        }
        TapLogger.logd(TAG, "initialize end accumulatedData.size = ${accumulatedData.size}")
    }

    @WorkerThread
    @Synchronized
    private fun syncData() {
        kotlin.runCatching {
            val byteArrayOutputStream = ByteArrayOutputStream()
            ObjectOutputStream(byteArrayOutputStream).use { output ->
                output.writeObject(accumulatedData.toList())
                val byteArray = byteArrayOutputStream.toByteArray()
                // The payload must be strictly smaller than the capacity. When no buffer was
                // mapped, the capacity counts as 0 and nothing is written. clear() resets the
                // position to 0, so each sync overwrites from the start.
                if (byteArray.size < (mappedByteBuffer?.capacity() ?: 0)) {
                    mappedByteBuffer?.clear()
                    mappedByteBuffer?.put(byteArray)
                } else {
                    TapLogger.logd(
                        TAG,
                        "syncData failure Not enough space\uff0c capacity = ${mappedByteBuffer?.capacity()}, byteArray = ${byteArray.size}"
                    )
                }
            }
        }.onFailure {
            TapLogger.logd(TAG, it)
        }
    }

    @WorkerThread
    fun addData(data: T): T? {
        // The cap counts in-flight items too. Example: with a cap of 3, 2 accumulated and 1 in
        // flight, the oldest accumulated item is evicted and returned. If accumulated is empty,
        // nothing is removed and the total can exceed the cap.
        val dataToRemove = if (accumulatedData.size + inFlightData.size >= maxAccumulatedData) {
            // reserve space for in-flight data because they might be reinserted into store later
            val toRemove = accumulatedData.removeFirstOrNull()
            toRemove
        } else {
            // Accumulated Data Pool has room for more data. Add the latest data.
            null
        }
        accumulatedData.add(data)
        syncData()
        return dataToRemove
    }

    @WorkerThread
    fun clearInFlightAndStats(moveToAccumulated: Boolean) {
        if (moveToAccumulated) {
            accumulatedData.addAll(inFlightData)
            val newAccData = accumulatedData.toMutableList()
            accumulatedData.clear()
            accumulatedData.addAll(newAccData)
            // Sorting by createTime puts returned items back in age order, so eviction and the
            // next obtainData take the oldest first.
            accumulatedData.sortWith { data1, data2 ->
                data1.createTime.compareTo(data2.createTime)
            }
        }
        inFlightData.clear()
        syncData()
    }

    val accumulatedDataCount: Int
        get() = accumulatedData.size

    @WorkerThread
    fun obtainData(maxCount: Int = 200): List<T> {
        // Takes the first maxCount items. A smaller queue is taken whole.
        if (accumulatedData.size > maxCount) {
            val subElements = accumulatedData.subList(0, maxCount)
            inFlightData.addAll(subElements)
            accumulatedData.removeAll(subElements)
        } else {
            inFlightData.addAll(accumulatedData)
            accumulatedData.clear()
        }
        syncData()
        // Returns the live inFlightData list rather than a copy, including items from earlier
        // batches that were never cleared.
        return inFlightData
    }
}
