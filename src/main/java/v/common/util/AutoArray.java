/*
 * A growable array whose logical length is tracked separately from its capacity. set can write any
 * index, growing capacity and raising length as needed; add appends; the pop methods shrink
 * length. Growth sizes depend on a step length clamped to 1..8192. enumeration walks a snapshot of
 * the array reference and length and skips null slots.
 */
package v.common.util;

import java.util.Enumeration;

import v.Clearable;

/** 自动扩容数组 */
public class AutoArray<V> implements Clearable {
    protected final int stepLength;
    protected int capacity;
    protected V[] array;
    protected int length;

    public AutoArray() {
        this(8, 8);
    }

    public AutoArray(int initLength) {
        this(initLength, initLength);
    }

    public AutoArray(int initLength, int stepLength) {
        // Non-positive sizes and steps become 1, and the step is capped at 8192.
        int size = initLength > 0 ? initLength : 1;
        int step = stepLength > 0 ? stepLength : 1;
        this.stepLength = step < 8192 ? step : 8192;
        this.length = 0;
        this.array = (V[]) new Object[size];
        this.capacity = this.array.length;
    }

    /** 按照下标获取元素 */
    public final V get(int i) {
        if (i < this.length) {
            return this.array[i];
        }
        throw new IndexOutOfBoundsException(String.valueOf(i));
    }

    /** 安全性可控但不校验范围的原始获取方法 */
    public final V rawget(int i) {
        // Can return slots beyond length, or throw if i is outside the capacity.
        return this.array[i];
    }

    /** 安全方式获取元素,超出下标范围返回null. */
    public final V opt(int i) {
        if (i < this.length && i > -1) {
            return this.array[i];
        }
        return null;
    }

    /** 存入任意下标位置的值 */
    public final V set(int i, V value) {
        int newLength = i + 1;
        this.checkLength(newLength);
        // Length only grows here: with length 3, set(7, v) makes length 8, and slots 3..6 keep
        // whatever they held.
        this.length = this.length > newLength ? this.length : newLength;
        final V old = this.array[i];
        this.array[i] = value;
        return old;
    }

    /** 在数组尾部追加元素, 返回当前元素总数 */
    public final int add(V value) {
        this.checkLength();
        this.array[this.length++] = value;
        return this.length;
    }

    /** 清除并返回最后一个非null元素,并更新长度 */
    public final V popLastObj() {
        V t = null;
        int i = this.length;
        while (i > 0) {
            // Trailing nulls are skipped, and length becomes the removed element's index: [a, b,
            // null, null] returns b with length 1; an all-null array returns null with length 0.
            if ((t = this.array[--i]) != null) {
                this.array[i] = null;
                break;
            }
        }
        this.length = i;
        return t;
    }

    /** 清除并返回最后一个元素 */
    public final V popLast() {
        V t = this.array[--this.length];
        this.array[this.length] = null;
        return t;
    }

    /** 获取内部object数组的原始引用 */
    public V[] array() {
        return this.array;
    }

    /** 将元素全部置为null */
    public final void clear() {
        // The loop clears the full capacity, not just up to length, so values written past length
        // through setLength or set are dropped too.
        for (int i = 0, n = this.array.length; i < n; i++) {
            this.array[i] = null;
        }
        this.length = 0;
    }

    /** 强制更新长度,返回原长 */
    public final int setLength(int length) {
        // Growing exposes null slots; shrinking leaves the old values in place beyond the new
        // length.
        this.checkLength(length);
        final int old = this.length;
        this.length = length;
        return old;
    }

    /** 获取数组最大元素长度 */
    public final int length() {
        return this.length;
    }

    /** 获取数组当前总长 */
    public final int capacity() {
        return this.capacity;
    }

    protected int getNewCapacity(int requiredCapacity) {
        // Always adds one step beyond the rounded value: with step 8, required 16 gives 24 and
        // required 9 gives 16.
        int val = requiredCapacity / this.stepLength * this.stepLength;
        return val + this.stepLength;
    }

    /** 容量不足时扩容至可容纳指定长度 */
    private final void checkLength(int requiredCapacity) {
        if (requiredCapacity > this.capacity) {
            V[] vals = (V[]) new Object[this.getNewCapacity(requiredCapacity)];
            System.arraycopy(this.array, 0, vals, 0, this.capacity);
            this.array = vals;
            this.capacity = vals.length;
        }
    }

    /** 容量已满时按步长扩容 */
    private final void checkLength() {
        // add grows by exactly one step, and only when the array is full.
        if (this.capacity > this.length) {
            return;
        }
        V[] vals = (V[]) new Object[this.capacity + this.stepLength];
        System.arraycopy(this.array, 0, vals, 0, this.capacity);
        this.array = vals;
        this.capacity = vals.length;
    }

    /**
     * 只能向前遍历,跳过null元素,不支持remove,
     * 不能保证遍历期间数据不发生改变.
     */
    public final Enumeration<V> enumeration() {
        // Growth after this call replaces the array reference, so the enumeration keeps reading
        // the old array; in-place writes made before any growth are still seen.
        return new EnumIt<V>(this.array, this.length);
    }

    @Override
    public final String toString() {
        final V[] array = this.array;
        final int length = this.length;
        StringBuilder builder = new StringBuilder(length * 8 + 16);
        for (int i = 0; i < length; i++) {
            builder.append(',').append(array[i]);
        }
        // For example, elements a and b print as [a,b].
        return length > 0 ? '[' + builder.substring(1) + ']' : "[]";
    }

    private static final class EnumIt<V> implements Enumeration<V> {
        private final V[] values;
        private final int length;
        private int i;
        private V value;

        public EnumIt(V[] values, int length) {
            this.values = values;
            this.length = length;
            this.i = -1;
            // Moves to the first non-null element, or to length if there is none.
            while (++i < length && (value = values[i]) == null) {
            }
        }

        @Override
        public boolean hasMoreElements() {
            return i < length;
        }

        @Override
        public V nextElement() {
            final V v = value;
            // Prefetches the next non-null element before returning the current one, so
            // hasMoreElements only needs to compare i with length.
            while (++i < length && (value = values[i]) == null) {
            }
            return v;
        }
    }

}
