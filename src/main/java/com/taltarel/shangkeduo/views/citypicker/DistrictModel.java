/*
 * Holds one district's name and zipcode. The handler fills it through the empty constructor and
 * the setters; the picker dialog copies parsed districts with the two-argument constructor.
 */
package com.taltarel.shangkeduo.views.citypicker;

/**
 * 区/县model
 */
public class DistrictModel {
	private String name;
	private String zipcode;

	public DistrictModel(String name, String zipcode) {
		super();
		this.name = name;
		this.zipcode = zipcode;
	}

	public DistrictModel() {
		super();

	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getZipcode() {
		return zipcode;
	}

	public void setZipcode(String zipcode) {
		this.zipcode = zipcode;
	}

	@Override
	public String toString() {
		return "DistrictModel [name=" + name + ", zipcode=" + zipcode + "]";
	}

}
