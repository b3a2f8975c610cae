/*
 * Wraps a list so callers can chain filter, map, iterate and reduce steps over it and then read
 * the outcome with getResult. The from methods always hand the constructor a non-null list, and a
 * null array or list becomes an empty ArrayList. filter replaces the held list and returns the
 * same object. map returns a new FuncList of the new element type.
 */
package me.torrenor.mobilecg.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 类似Reactive Extensions的简单实现，对集合数据进行链式的过滤、映射、遍历和归约操作
 */
public class FuncList<T> {
	private List<T> datas;

	public static <T> FuncList<T> from(T[] list) {
		if (null == list) {
			return from(new ArrayList<T>());
		}
		// Arrays.asList returns a fixed-size view backed by the array, so the array and the held
		// list share elements until filter swaps in its own ArrayList.
		return from(Arrays.asList(list));
	}

	public static <T> FuncList<T> from(List<T> list) {
		if (null == list) {
			return new FuncList<T>(new ArrayList<T>());
		}
		return new FuncList<T>(list);
	}

	public static boolean isEmpty(List list){
		if (null == list || 0 == list.size())
			return true;
		else
			return false;
	}

	private FuncList(List<T> datas) {
		this.datas = datas;
	}

	/**
	 * 对数据按条件过滤
	 * 
	 * @param filter
	 * @return
	 */
	public FuncList<T> filter(Func1<T, Boolean> filter) {
		List<T> ret = new ArrayList<T>();
		if (null == datas) {
			datas = ret;
			return this;
		}
		for (T t : datas) {
			if (filter.call(t)) {
				ret.add(t);
			}
		}
		datas = ret;
		return this;
	}

	/**
	 * 对集合内数据进行映射
	 * 
	 * @param <E>
	 * @param map
	 * @return
	 */
	public <E> FuncList<E> map(Func1<T, E> map) {
		List<E> ret = new ArrayList<E>();
		if (null == datas) {
			return new FuncList<E>(ret);
		}
		for (T t : datas) {
			ret.add(map.call(t));
		}
		return new FuncList<E>(ret);
	}

	/**
	 * 执行action 不关心返回值
	 * 
	 * @param func
	 */
	public void iterate(Action1<T> func) {
		if (null == datas) {
			return;
		}
		for (int i = 0; i < datas.size(); ++i) {
			T t = datas.get(i);
			func.call(t);
		}
	}
	
	/**
	 * 执行action 将返回值用于下一次运算
	 * @param reduce
	 * @return
	 */
	public <E> E reduce(Func2<T, E, E> reduce) {
		// The accumulator starts as null, so the first call receives null as its second argument,
		// and an empty list returns null. Summing 1, 2 and 3 runs call(1, null), call(2, 1) and
		// call(3, 3), which gives 6 if the function treats null as 0.
		E ret = null;
		for (T t : datas) {
			ret = reduce.call(t, ret);
		}
		return ret;
	}

	public List<T> getResult() {
		return datas;
	}

	/**
	 * map过滤功能
	 * 
	 * @param <T>
	 * @param <R>
	 */
	public static interface Func1<T, R> {
		public R call(T t);
	}

	/**
	 * 针对reduce的过滤功能，multi-map，做两个元素见的计算
	 * 
	 * @param <T1>
	 * @param <T2>
	 * @param <R>
	 */
	public static interface Func2<T1, T2, R> {
		public R call(T1 t1, T2 t2);
	}

	public static interface Action1<T> {
		/**
		 * 执行操作
		 * 
		 * @param t
		 */
		public void call(T t);
	}
}
