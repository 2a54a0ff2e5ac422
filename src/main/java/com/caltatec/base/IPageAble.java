package com.caltatec.base;

/**
 * 用于分页的返回实体，有抽象的判断逻辑
 */
public interface IPageAble {

    /**
     * 是否有更多页数
     * @return 返回true，表示还有数据，为false表示数据已加载完
     */
    boolean hasMorePage();

}
