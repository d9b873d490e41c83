// Stand-in for the ConvenientBanner library's CBViewHolderCreator (com.bigkoo:convenientbanner):
// makes one page holder for every banner page.
package com.bigkoo.convenientbanner.holder;

public interface CBViewHolderCreator<Holder> {
    Holder createHolder();
}
