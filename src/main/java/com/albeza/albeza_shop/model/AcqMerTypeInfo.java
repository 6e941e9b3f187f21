/*
 * Response whose body is a list of merchant categories, next to the common header.
 */
package com.albeza.albeza_shop.model;

import java.util.List;

public class AcqMerTypeInfo extends JsonHeader {
    private List<AcqMerTypeEntity> body;

    public List<AcqMerTypeEntity> getBody() {
        return body;
    }
}
