/*
 * A fixed-capacity stack of pooled objects held in items, with size counting the occupied slots
 * from index 0. acquire pops the top slot and clears it. release pushes when there is room.
 * releaseIfNotPooled first checks by identity that the object is not already pooled. An empty pool
 * returns null from acquire, and a full pool rejects new objects.
 */
package app.pool

import items.PooledItem

class ObjectPool private constructor(
    // 0 for a caller-sized pool, 1 for the fixed 256-slot pool.
    val mode: Int,
    maxSize: Int,
) {
    constructor(maxSize: Int) : this(0, maxSize)

    constructor() : this(1, 256)

    val items: Array<Any?>
    var size: Int = 0

    init {
        // Only the caller-sized form checks the size, because the no-argument form always passes
        // 256; a zero size would build a pool that can never store anything.
        if (mode == 0 && maxSize <= 0) {
            throw IllegalArgumentException("The max pool size must be > 0")
        }
        items = arrayOfNulls(maxSize)
    }

    fun acquire(): Any? {
        when (mode) {
            0 -> {
                if (size > 0) {
                    // The top of the stack is index size - 1. Nulling the slot drops the pool's
                    // reference to the object it hands out, so a later release can reuse that
                    // slot.
                    val index = size - 1
                    val item = items[index]
                    items[index] = null
                    size--
                    return item
                }
                return null
            }
            else -> {
                if (size > 0) {
                    val index = size - 1
                    val item = items[index]
                    items[index] = null
                    size = index
                    return item
                }
                return null
            }
        }
    }

    fun release(instance: PooledItem) {
        // When the pool is full the instance is dropped without error and nothing is stored.
        if (size < items.size) {
            items[size] = instance
            size++
        }
    }

    fun releaseIfNotPooled(instance: Any): Boolean {
        // Uses an identity scan over the occupied slots only; releasing the same object twice
        // throws instead of storing it twice.
        for (i in 0 until size) {
            if (items[i] === instance) {
                throw IllegalStateException("Already in the pool!")
            }
        }
        if (size < items.size) {
            items[size] = instance
            size++
            return true
        }
        return false
    }
}
