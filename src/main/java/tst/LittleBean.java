/*
 * Child bean for the list in Bean. Its label setter maps to column "f2", and toString prints
 * "n/label", such as "3/v3".
 */
package tst;

import net.sqlind.SQLind;

public class LittleBean {
	
	private int n;
	private String label;

	public int getN() {
		return n;
	}

	public void setN(int n) {
		this.n = n;
	}
	
	public String getLabel() {
		return label;
	}
	
	@SQLind(column = "f2")
	public void setLabel(String label) {
		this.label = label;
	}
	
	public String toString() {
		return n + "/" + label ;
	}
	
	

}
