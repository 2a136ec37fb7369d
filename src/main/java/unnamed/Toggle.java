/*
 * Holds an enabled flag that is set once in the constructor and read back.
 */
package unnamed;

public final class Toggle {
	
	private boolean enabled = false;
	
	public Toggle(boolean enabled, String text) {
		
		this.enabled = enabled;
	}
	
	public final boolean getEnabled (){
		
		return this.enabled;
	}
}
