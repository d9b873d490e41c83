/*
 * A SAX handler that builds a list of provinces, each holding its cities, and each city holding
 * its districts, from elements named province, city and district. startElement creates a new model
 * for the tag and reads its attributes by position. endElement adds the finished model to the
 * current model one level up. The current province, city and district are shared between those two
 * callbacks, so the tree comes out right only when districts sit inside cities and cities sit
 * inside provinces. Text content is ignored.
 */
package com.taltarel.shangkeduo.views.citypicker;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 解析省市区xml数据
 */

public class CityXmlHandler extends DefaultHandler {
    /**
     * Provinces are added in document order as each one closes; getProvinces returns this same
     * list, which is empty if no province element was read.
     */
    private List<ProvinceModel> provinceList = new ArrayList<>();


    public List<ProvinceModel> getProvinces() {
        return provinceList;
    }

    /**
     * Hold the model being built at each level; every matching start tag replaces the field with a
     * new object.
     */
    ProvinceModel currentProvince = new ProvinceModel();
    CityModel currentCity = new CityModel();
    DistrictModel currentDistrict = new DistrictModel();


    @Override
    public void startDocument() throws SAXException {
        // 文档开始时调用，无需处理

    }



    @Override
    public void startElement(String uri, String localName,
                             String qName, Attributes attributes) throws SAXException {

        // startElement调用处理标签头，当读到一个开始标签的时候，sax会调用这个方法
        // 第一个参数是命名空间，第二个参数是不带命名空间的标签名称，第3个参数带命名空间的标签名称，第4个参数是标签属性的集合
        if(qName.equals("province")) {
            // qName根据参数的不同，获取不同的数据
            currentProvince = new ProvinceModel();
            // 获取传进来的第一个属性值name
            currentProvince.setName(attributes.getValue(0));
            // 省-市的数据年，保存到新建立的cityList里面
            currentProvince.setCities(new ArrayList<CityModel>());
        } else if(qName.equals("city")) {
            currentCity = new CityModel();
            // 获取传进来的第一个属性值name
            currentCity.setName(attributes.getValue(0));
            // 市-区/县的数据,保存到districtList里面
           currentCity.setDistricts(new ArrayList<DistrictModel>());
        } else if(qName.equals("district")) {
            // The district name comes from attribute index 0 and the zipcode from index 1, so the
            // attribute order in the XML matters; attribute names are never checked.
            currentDistrict = new DistrictModel();
            // 获取传进来的第一个属性值name
            currentDistrict.setName(attributes.getValue(0));
            // 获取传进来的第二个属性值zipcode
            currentDistrict.setZipcode(attributes.getValue(1));
        }
    }

    @Override
    public void characters(char[] ch, int start, int length)
            throws SAXException {
        // 当读到字符数据的时候，这里在标签内容里面获取到字符数据。
    }

    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {
        // 用来处理标签尾，当读到一个结束的标签的时候，sax会调用这个方法
        if (qName.equals("district")) {
            // 区县
            // 市-区/县的数据,保存到districtList里面
            currentCity.getDistricts().add(currentDistrict);
        } else if (qName.equals("city")) {
            // 市
            // 省-市的数据年，保存到新建立的cityList里面
            currentProvince.getCities().add(currentCity);
        } else if(qName.equals("province")) {
            // 省-增加cityList数据
            provinceList.add(currentProvince);
        }
    }

}
