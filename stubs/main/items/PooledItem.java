// Stand-in for a pool library item type: what ObjectPool takes back.
package items;

public interface PooledItem {
}
