package com.bi.basesdk.pojo;

import java.io.Serializable;

/** One field of a material's form, as the form hands it to its listener. */
public class MaterialFormItem implements Serializable {
}
