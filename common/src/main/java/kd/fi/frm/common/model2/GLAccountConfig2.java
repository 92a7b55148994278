/*
 * Serializable model with a fixed serialVersionUID, so serialized instances match while the class
 * is unchanged.
 */
package kd.fi.frm.common.model2;

import java.io.Serializable;

/**
 * 科目配置集合的元素
 */
public class GLAccountConfig2 implements Serializable {
    private static final long serialVersionUID = 1L;
}
