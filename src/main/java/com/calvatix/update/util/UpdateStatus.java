/*
 * Holds a status code with optional message and detail text, which stay null until assigned.
 */
package com.calvatix.update.util;

/**
 * 更新错误返回信息
 */
public final class UpdateStatus {
   public int code;
   public String message;
   public String detail;

    /**
     * 初始化状态
     * @param code 状态码
     */
    public UpdateStatus(int code){
        this.code = code;
        message = null;
        detail = null;
    }
}
