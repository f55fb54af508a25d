/*
 * Groups GenSize values for young gen, old gen, perm gen, metaspace and a total into one object.
 * Each field starts null until set, and nothing ties total to the other areas or requires all five
 * to be present.
 */
package com.renvalor.diamondgc.api.pojo;

public class JVMHeapSize {

    private GenSize youngGen;

    private GenSize oldGen;

    private GenSize permGen;

    private GenSize metaSpace;

    private GenSize total;

    public GenSize getYoungGen() {
        return youngGen;
    }

    public void setYoungGen(GenSize youngGen) {
        this.youngGen = youngGen;
    }

    public GenSize getOldGen() {
        return oldGen;
    }

    public void setOldGen(GenSize oldGen) {
        this.oldGen = oldGen;
    }

    public GenSize getPermGen() {
        return permGen;
    }

    public void setPermGen(GenSize permGen) {
        this.permGen = permGen;
    }

    public GenSize getTotal() {
        return total;
    }

    public void setTotal(GenSize total) {
        this.total = total;
    }

    public GenSize getMetaSpace() {
        return metaSpace;
    }

    public void setMetaSpace(GenSize metaSpace) {
        this.metaSpace = metaSpace;
    }
}
