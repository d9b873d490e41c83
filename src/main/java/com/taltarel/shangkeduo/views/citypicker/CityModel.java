/*
 * Holds one parsed city: its name and its district list. CityXmlHandler creates it at the city
 * start tag, and CityPickerDialog reads the names back when it builds its lookup maps.
 */
package com.taltarel.shangkeduo.views.citypicker;

import java.util.List;

/**
 * 城市model
 */
public class CityModel {


	  private String name;
	  private List<DistrictModel> districts;

	  public String getName() {
	    return this.name;
	  }

	  public void setName(String name) {
	    this.name = name;
	  }


	  public List<DistrictModel> getDistricts() {
	    return this.districts;
	  }

	  public void setDistricts(List<DistrictModel> districtList) {
	    this.districts = districtList;
	  }

	  @Override
	  public String toString() {
	    return "CityModel [name=" + this.name + ", districtList=" + this.districts + "]";
	  }
	}
