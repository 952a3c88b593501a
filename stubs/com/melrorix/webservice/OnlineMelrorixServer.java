/*
 * Stand-in for the OnlineMelrorix web service, which can't be had: the generated Thrift processor
 * on a plain socket server, on the loopback port given as the only argument. parseOnline undoes
 * the online encoding of a code's data (each character XORed with its index).
 */
package com.melrorix.webservice;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TSimpleServer;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TTransportException;

public class OnlineMelrorixServer implements OnlineMelrorix.Iface {

    public String parseOnline(String url) {
        char[] data = url.toCharArray();
        for (int i = 0; i < data.length; i++)
            data[i] ^= i;
        return new String(data);
    }

    public static TServer create(int port) throws TTransportException {
        TServerSocket socket = new TServerSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        return new TSimpleServer(new TServer.Args(socket)
                .processor(new OnlineMelrorix.Processor<>(new OnlineMelrorixServer())));
    }

    public static void main(String[] args) throws TTransportException {
        System.out.println("OnlineMelrorix stand-in on 127.0.0.1:" + args[0]);
        create(Integer.parseInt(args[0])).serve();
    }
}
