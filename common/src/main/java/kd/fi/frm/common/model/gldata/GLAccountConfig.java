/*
 * Serializable model with a fixed serialVersionUID, kept for compatibility of serialized
 * instances.
 */
package kd.fi.frm.common.model.gldata;

import java.io.Serializable;

/**
 * 科目配置集合的元素
 */
public class GLAccountConfig implements Serializable {
    private static final long serialVersionUID = 1L;
}
