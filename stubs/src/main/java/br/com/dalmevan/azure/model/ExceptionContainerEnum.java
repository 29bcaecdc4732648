// Stand-in for the maker's ExceptionContainerEnum, which no registry serves: the one container its callers name.
package br.com.dalmevan.azure.model;

public enum ExceptionContainerEnum {
	GENERAL_ERRROS_ENUM
}
