// Stand-in for an engine library that is not available: object types with named actions run against targets by an activator.
package com.simsilica.action;

public enum PromptType { Dialog, List }
