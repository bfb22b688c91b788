package com.tibco.configuration.management.services;

import com.amazonaws.services.simplesystemsmanagement.AWSSimpleSystemsManagement;
import com.amazonaws.services.simplesystemsmanagement.AWSSimpleSystemsManagementClientBuilder;
import com.amazonaws.services.simplesystemsmanagement.model.GetParametersByPathRequest;
import com.amazonaws.services.simplesystemsmanagement.model.GetParametersByPathResult;
import com.amazonaws.services.simplesystemsmanagement.model.Parameter;
import com.tibco.bw.runtime.customProps.ExternalApplicationProperties;

import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the implementation of the ExternalApplicationProperties interface for
 * fetching the properties of the application from AWS systems manager parameter store.
 */
public class ApplicationAWSParamStoreProps implements ExternalApplicationProperties{

	private static final String APP_CONFIG_PROFILE = "APP_CONFIG_PROFILE";
	protected static final String AWS_ACCESS_KEY = "AWS_ACCESS_KEY";
	protected static final String AWS_SECRET_KEY = "AWS_SECRET_KEY";
	protected static final String AWS_REGION = "AWS_REGION";
	
	private final Logger logger = LoggerFactory.getLogger("configuration.management.logger");
	
	/**
	 * Collect the properties from the AWS system manager parameter store.
	 * 
	 * @param valueMap
	 * @param appName
	 * @throws Exception
	 */
	private void collectPropertiesfromConfigServer(Map<String, String> valueMap, String appName) throws Exception{
		String profileName = System.getenv(APP_CONFIG_PROFILE);
		if(profileName != null && appName != null){
			String awsCredentials = getAWSAgentKeys();
			if(awsCredentials != null){
				collectPropertiesFromAWSParamStore(valueMap, awsCredentials, appName, profileName);
			}
		}else{
			if(logger.isDebugEnabled()){
				logger.debug(new StringBuilder("One of ProfileName [").append(profileName)
						.append("] or AppName [").append(appName)
						.append("] is null: skipping Config search").toString());
			}
		}
	}
	
	/**
	 * Entry method for collecting the values of properties from AWS systems manager parameter store.
	 * 
	 * @param appName name of the application/aar
	 * @return Map of property key value pairs
	 */
	@Override
	public Map<String, String> getExternalApplicationProperties(String appName) {
		Map<String, String> valueMap = new HashMap<String, String>();
		try {
			collectPropertiesfromConfigServer(valueMap, appName);
		} catch (Exception e) {
			logger.error(new StringBuilder("Error in collecting values of properties from AWS systems manager parameter store. ")
					.append(e.getMessage()).toString());
		}
		return valueMap;
	}
	
	/**
	 * Fetch the AWS agent's access key and secret key
	 * @return String representing AgentKey and SecretKey 
	 */
	private String getAWSAgentKeys() {
		
		// the keys are read from the environment variables
		String awsAccessKey = System.getenv(AWS_ACCESS_KEY);
		String awsSecretKey = System.getenv(AWS_SECRET_KEY);
		
		if(awsAccessKey == null || awsAccessKey.isEmpty() ||
				awsSecretKey == null || awsSecretKey.isEmpty()){
			// no usable keys in the environment
        }else{
        	return new StringBuilder(awsAccessKey).append(",")
        			.append(awsSecretKey).toString();
        }
		return null;	
	}
	
	/**
	 * Method to fetch the properties from aws parameter store. 
	 * 
	 * @param valueMap Map of key=value pair
	 * @param awsCredentials
	 * @param appName
	 * @param profileName
	 */
	private void collectPropertiesFromAWSParamStore(Map<String, String> valueMap, String awsCredentials, String appName,
			String profileName) {
		String path = new StringBuilder("/").append(appName).append("/").append(profileName).toString();
		String token = null;
		
		AWSSimpleSystemsManagement awsSSMClient = AWSSimpleSystemsManagementClientBuilder.standard()
				.withRegion(System.getenv( AWS_REGION)).build();
		
		GetParametersByPathRequest getParamRequest = new GetParametersByPathRequest()
			    .withPath(path)
			    .withRecursive(true)
			    .withWithDecryption(true);
		
		try {
			//Keep fetching pages while a next token is returned
			do {
			    getParamRequest.setNextToken(token);
			    GetParametersByPathResult result = awsSSMClient.getParametersByPath(getParamRequest);
			    token = result.getNextToken();
			    List<Parameter> paramList = result.getParameters();
			    
			    for(ListIterator<Parameter> paramIterator = paramList.listIterator(); paramIterator.hasNext();) {
					Parameter paramNext = paramIterator.next();
					String paramName = paramNext.getName().substring(path.length() + 1);
					String paramValue = paramNext.getValue();
					valueMap.put(paramName, paramValue);
				}				
			} while (token != null);
		} catch (Exception e) {
			logger.error(new StringBuilder("Failed to load properties from AWS parameter store. Check Key/Value store configuration for Application[").append(appName)
					.append("]").toString(), e);
		}
	}
}
