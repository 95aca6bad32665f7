/*
 * Stand-in for ConvenientBanner's CBViewHolderCreator (no registry serves ConvenientBanner):
 * makes one Holder for each page of the banner.
 */
package com.bigkoo.convenientbanner.holder;

public interface CBViewHolderCreator<VH> {

    VH createHolder();
}
