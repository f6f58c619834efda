/*
 * Holds one invalidation policy's settings: its name, its wrapper class name, a validation flag
 * and the handler that carries out get, put and invalidate.
 */
package com.zoho.cache.cg;

public class InvalidationPolicy {

    private String policyName = null;

    private String wrapperClassName = null;

    private boolean isValidationRequired = false;

    /**
     * Null until setHandler is called, and while it stays null isValidPolicyConfiguration returns
     * false.
     */
    private InvalidationPolicyHandler handler;

    public InvalidationPolicy() {
    }

    public String getPolicyName() {
        return policyName;
    }

    public void setPolicyName(String policyName) {
        this.policyName = policyName;
    }

    public String getWrapperClassName() {
        return wrapperClassName;
    }

    public void setWrapperClassName(String className) {
        wrapperClassName = className;
    }

    public boolean isValidationRequired() {
        return isValidationRequired;
    }

    public void setValidationRequired(boolean isValidationRequired) {
        this.isValidationRequired = isValidationRequired;
    }

    /**
     * Returns true for any cache name, including null.
     */
    public boolean validate(String cacheName) throws Exception {
        return true;
    }

    public InvalidationPolicyHandler getHandler() {
        return handler;
    }

    public void setHandler(InvalidationPolicyHandler handler) {
        this.handler = handler;
    }

    /**
     * Only a non-empty name and a handler are required; the wrapper class name and the validation
     * flag are not checked.
     */
    public boolean isValidPolicyConfiguration() {
        return safeParseString(policyName) && handler != null;
    }

    boolean safeParseString(String s) {
        // Null or empty fails, but a blank string such as " " passes.
        return s != null && !s.isEmpty();
    }

    @Override
    public String toString() {
        return " policy name : " + policyName
                + " class name : " + wrapperClassName
                + " is validation required : " + isValidationRequired;
    }

}
