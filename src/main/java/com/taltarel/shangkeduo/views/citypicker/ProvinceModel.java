/*
 * Holds one province's name and its cities. CityXmlHandler sets an empty list at the start tag and
 * adds each city to it when that city closes.
 */
package com.taltarel.shangkeduo.views.citypicker;

import java.util.List;

/**
 * 省份model
 */
public class ProvinceModel {

  private String name;
  private List<CityModel> cities;

  public String getName()
  {
    return this.name;
  }

  public void setName(String name) {
    this.name = name;
  }


  public List<CityModel> getCities()
  {
    return this.cities;
  }

  public void setCities(List<CityModel> cityList) {
    this.cities = cityList;
  }

  @Override
  public String toString() {
    return "ProvinceModel [name=" + this.name + ", cityList=" + this.cities + "]";
  }
}
