/*
 * Declares the pair of callbacks run when a lifecycle starts and ends.
 */
package unnamed;

public interface Lifecycle
{
	/**
	 * 生命周期开始时运行
	 */
	public void onStart();
	
	/**
	 * 生命周期终止时运行
	 */
	public void onStop();
}
