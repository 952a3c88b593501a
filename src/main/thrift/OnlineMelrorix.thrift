namespace java com.melrorix.webservice

service OnlineMelrorix {
  string parseOnline(1: string url)
}
