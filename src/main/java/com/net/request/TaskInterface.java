package com.net.request;

/**
 * 这个是任务上传过程中的返回
 *<p>
 * 使用这个接口来刷新数据,状态
 */
public interface TaskInterface {

	/**
	 * 更新等级状态,
	 * @param numprogress 当前更新的进度情况
	 * @param maxprogress 最大的进度值
	 */
	public void updataProgress(Integer numprogress, Integer maxprogress);
}
