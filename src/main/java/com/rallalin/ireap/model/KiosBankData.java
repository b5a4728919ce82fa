/*
 * Holds one sign-up record to be turned into JSON. It has setters only and no getters, so it is
 * only filled and handed to a serializer. All thirteen fields carry @Expose, so a Gson that writes
 * only exposed fields still includes every one of them.
 */
package com.rallalin.ireap.model;

import com.google.gson.annotations.Expose;

import java.util.Date;

/**
 * Record of a finished KiosBank sign-up, posted by DataRegisterService to databank/post.
 */
public class KiosBankData {
    private @Expose String name;
    private @Expose String storeName;
    private @Expose String address;
    private @Expose String city;
    private @Expose String state;
    private @Expose String country;
    private @Expose String email;
    private @Expose String phone;
    /**
     * Written like the other text fields; nothing here checks its form.
     */
    private @Expose String merchantId;
    /**
     * Both dates are written in whatever date format the Gson instance is set up with. By default
     * Gson leaves out a null field, unless that instance serializes nulls.
     */
    private @Expose Date createTime;
    private @Expose Date updateTime;
    private @Expose String createBy;
    /**
     * createBy and updateBy are free text that the caller fills.
     */
    private @Expose String updateBy;

    public void setAddress(String address) {
        this.address = address;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setCreateBy(String createBy) {
        this.createBy = createBy;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setStoreName(String storeName) {
        this.storeName = storeName;
    }

    public void setUpdateBy(String updateBy) {
        this.updateBy = updateBy;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }
}
