package org.zenbevex;

/**
 * 定时器监听接口
 */
public interface TickListener {

	/**
	 * 每次定时执行方法
	 * 
	 * @param currentTime 当前时间
	 */
	void onTick(long currentTime);
	
	/**
	 * 退出定时器, 通知终止执行
	 */
	void cancel();
}
