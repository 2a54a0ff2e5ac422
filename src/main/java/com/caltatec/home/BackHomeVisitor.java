/*
 * Entity extending BaseEntity that carries a public list of HomeVisitor items.
 */
package com.caltatec.home;

import com.entity.BaseEntity;

import java.util.ArrayList;

public class BackHomeVisitor extends BaseEntity {
    private static final long serialVersionUID = 1L;

    public ArrayList<HomeVisitor> list;

}
