/*
 * Data bean for one query result: scalar fields plus a single LittlePea aggregate and a list of
 * LittleBean children, with SQLind annotations on some setters giving a column name or a linked
 * bean class. Its toString joins every field into one string, which the tester compares between
 * the two wiring policies.
 */
package tst;

import java.sql.Date;
import java.util.List;

import net.sqlind.SQLind;

public class Bean {
	
	private List<LittleBean> bean;
	private LittlePea aggrbean;
	private String test;
	private Integer c;
	private Float f;
	private Date d;
	private String f1,f2,f3;
	
	
	public LittlePea getAggrbean() {
		return aggrbean;
	}

	@SQLind (link=LittlePea.class)
	public void setAggrbean(LittlePea aggrbean) {
		this.aggrbean = aggrbean;
	}

	public String toString()
	{
		// Scalars are separated by "-", but aggrbean follows f3 with no separator and "!!" comes
		// before the list. For example, f3 "x" and LittlePea n=1, label "A" with a null list give
		// "...-x1/A!!null".
		return test +"-"+ c +"-"+ f +"-"+ d +"-"+f1+"-"+f2+"-"+f3+ toStrIfNotNull(aggrbean) +"!!"+ toStrIfNotNull(bean);
	}
	
	/**
	 * Returns null instead of calling toString on null, and string concatenation then prints it as
	 * "null".
	 */
	private String toStrIfNotNull(Object obj)
	{
		if (obj!=null)
			return obj.toString();
		else
			return null;
	}

	public List<LittleBean> getBean() {
		return bean;
	}
	
	@SQLind (link=LittleBean.class)
	public void setBean(List<LittleBean> bean) {
		this.bean = bean;
	}

	public Float getF() {
		return f;
	}

	public void setF(Float f) {
		this.f = f;
	}

	public Date getD() {
		return d;
	}
	
	@SQLind(column="when")
	public void setD(Date d) {
		this.d = d;
	}

	public String getF1() {
		return f1;
	}

	public void setF1(String f1) {
		this.f1 = f1;
	}

	public String getF2() {
		return f2;
	}

	public void setF2(String f2) {
		this.f2 = f2;
	}

	public String getF3() {
		return f3;
	}

	public void setF3(String f3) {
		this.f3 = f3;
	}

	public String getTest() {
		return test;
	}

	public void setTest(String test) {
		this.test = test;
	}

	public Integer getC() {
		return c;
	}
	
	@SQLind(column="num")
	public void setC(Integer c) {
		this.c = c;
	}

}
